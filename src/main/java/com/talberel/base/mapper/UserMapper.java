/*
 * MyBatis mapper interface with no methods; MapperScan still registers it as a bean.
 */
package com.talberel.base.mapper;

public interface UserMapper {
}
