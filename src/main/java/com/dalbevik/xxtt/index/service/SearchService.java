package com.dalbevik.xxtt.index.service;

import com.dalbevik.xxtt.index.core.SearchIndexer;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SearchService {
    private static final Logger logger = LogManager.getLogger(SearchService.class);

    public static Map<String, SearcherManager> searcherManagerMap = Maps.newConcurrentMap();

    /**
     * Registers a searcher for each index of SearchIndexer.indexPathMap, under the same key, once
     * that index exists on disk, and refreshes the registered ones.
     */
    @Scheduled(fixedDelay = 1000)
    public synchronized void refreshSearchers() {
        for (Map.Entry<String, String> entry : SearchIndexer.indexPathMap.entrySet()) {
            try {
                SearcherManager searcherManager = searcherManagerMap.get(entry.getKey());
                if (searcherManager != null) {
                    searcherManager.maybeRefresh();
                    continue;
                }
                // Unlike NIO, which FSDirectory.open picks here, reads survive the scheduler's
                // interrupt when the context closes.
                Directory directory = new SimpleFSDirectory(new File(entry.getValue()));
                if (DirectoryReader.indexExists(directory)) {
                    searcherManagerMap.put(entry.getKey(), new SearcherManager(directory, null));
                    logger.info("registered the searcher of index {}", entry.getKey());
                }
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
    }
}
