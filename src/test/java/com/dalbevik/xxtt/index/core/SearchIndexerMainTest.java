/*
 * Checks that SearchIndexer.main, run without arguments, leaves no live documents in the feed
 * index. The index path is read from feed_index_path in index.properties, and the test seeds it
 * with two documents first.
 */
package com.dalbevik.xxtt.index.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class SearchIndexerMainTest {

    @Test
    public void mainEmptiesTheFeedIndexThatIndexPropertiesNames() throws Exception {
        Properties properties = new Properties();
        // Loaded from the classpath. If the file is missing the stream is null and load throws.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("index.properties")) {
            properties.load(in);
        }
        File feedIndex = new File(properties.getProperty("feed_index_path"));
        // Uses the same Lucene 4.9 version and IKAnalyzer as the index. Closing the writer commits
        // the two documents before main runs.
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(feedIndex),
                new IndexWriterConfig(Version.LUCENE_4_9, new IKAnalyzer(true)))) {
            for (int itemId = 1; itemId <= 2; itemId++) {
                Document doc = new Document();
                doc.add(new StringField("itemId", String.valueOf(itemId), Field.Store.YES));
                writer.addDocument(doc);
            }
        }

        SearchIndexer.main(new String[0]);

        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(feedIndex))) {
            // numDocs excludes deleted documents, so zero holds whether main deletes the documents
            // or rebuilds the index empty.
            assertEquals(0, reader.numDocs());
        }
    }
}
