package org.obvelin.connector.api;

/**
 * 连接管理接口
 */
public interface IConnectionManager {
}
