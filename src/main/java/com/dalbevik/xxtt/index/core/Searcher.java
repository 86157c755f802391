/*
 * Holds a configuration path. When built with one, it also records itself in the static INSTANCE
 * and sets java.util.Arrays.useLegacyMergeSort, which makes the JDK's object sorts use the older
 * merge sort instead of TimSort across the whole JVM.
 */
package com.dalbevik.xxtt.index.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class Searcher {
    private final static Logger logger = LogManager.getLogger(Searcher.class);
	public static Searcher INSTANCE;
	private String confPath;

    public Searcher(String path) {
		this.confPath = path;
		INSTANCE = this;
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
	}
	public Searcher() {

	}
	public String getConfPath() {
		return confPath;
	}

	public void setConfPath(String confPath) {
		this.confPath = confPath;
	}

}
