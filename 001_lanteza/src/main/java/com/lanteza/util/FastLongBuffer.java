package com.lanteza.util;

// a table read on demand from its reader (see FastBufferBase)
public class FastLongBuffer extends FastLongDirect
{
}
