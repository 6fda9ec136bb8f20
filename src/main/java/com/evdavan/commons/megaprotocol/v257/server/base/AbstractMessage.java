/*
 * Empty serializable supertype shared by decoded requests and responses; decodeMessage returns it.
 */
package com.evdavan.commons.megaprotocol.v257.server.base;

import java.io.Serializable;

/**
 * 基本消息抽象类
 */
public abstract class AbstractMessage implements Serializable {

    private static final long serialVersionUID = 5670446026393270172L;

}
