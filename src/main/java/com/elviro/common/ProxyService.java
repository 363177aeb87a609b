package com.elviro.common;

/**
 * Marks the engine's call dispatchers.
 */
public interface ProxyService {
}
