package com.zentalin.glue.bean;

/**
 * 단순한 Bean에 대해 관리를 위한 Interface로 Spring, Bean Factory등을 위해 사용된다.
 * 
 */
public interface PosBeanFactory {
    // 전달된 paramter값을 기반으로 value를 불러온다.
    public Object getBeanObject(String param);
}
