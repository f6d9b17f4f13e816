package org.obvelin.connector.api;

/**
 * 连接接口
 * @param <T> 连接信息
 */
public interface IConnection<T> {
}
