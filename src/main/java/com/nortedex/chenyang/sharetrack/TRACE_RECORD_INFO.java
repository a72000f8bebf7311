/*
 * Plain holder of three string fields, all null until assigned.
 */
package com.nortedex.chenyang.sharetrack;

// 这个对应表里的一条记录的内容

public class TRACE_RECORD_INFO {

    public String name = null;
    public String anotherName = null;
    public String monthInfo = null;
}
