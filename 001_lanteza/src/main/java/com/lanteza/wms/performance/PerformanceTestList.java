package com.lanteza.wms.performance;

import java.util.HashMap;

// performance tests by name
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
