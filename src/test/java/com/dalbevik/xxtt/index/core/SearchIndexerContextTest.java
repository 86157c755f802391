/*
 * Integration tests that start the Spring context, create tables from schema.sql and drive
 * SearchIndexer through its batch entry autoAll and its JSON entries. Each test then opens the
 * Lucene index at SearchIndexer.indexPathMap's path directly to check what was committed. Tables
 * are emptied before each test but index directories are not, so tests either empty an index first
 * or compare against a count taken beforehand. The context, indexer and templates are static and
 * shared by all tests. SearchService.refreshSearchers is called by hand wherever existSearch must
 * see a fresh write.
 */
package com.dalbevik.xxtt.index.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbevik.search.extra.domain.Article;
import com.dalbevik.xxtt.index.DBHandler.FeedSQLHandler;
import com.dalbevik.xxtt.index.service.SearchService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** The jobs as callers run them: through the Spring context, against MariaDB. */
public class SearchIndexerContextTest {
    /**
     * Built once in startContext and closed once in closeContext.
     */
    private static ClassPathXmlApplicationContext context;
    private static SearchIndexer indexer;
    private static JdbcTemplate jdbc;
    private static SearchService searchService;
    private static final String USER_TAG_JSON = "{\"userId\":1,\"tags\":\"科技\",\"opMode\":\"REPLACE\"}";
    private static final String FEED_JSON = "{\"itemType\":2,\"keyInfo\":\"k\",\"id\":1,\"title\":\"t\",\"itemId\":1,"
            + "\"channelId\":1,\"subChannelId\":1,\"opMode\":\"REPLACE\"}";

    @BeforeClass
    public static void startContext() {
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        indexer = context.getBean(SearchIndexer.class);
        DataSource dataSource = context.getBean(DataSource.class);
        // schema.sql runs against the context's own DataSource on every class start.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        searchService = context.getBean(SearchService.class);
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @Before
    public void clearTables() {
        // feed_channel and feed_tag are cleared too, so rows left by a previous test cannot attach
        // to new items.
        jdbc.batchUpdate("DELETE FROM article", "DELETE FROM feed_channel", "DELETE FROM feed_tag");
    }

    private static void insertArticle(long id, String displayTag, String content, String updateTime) {
        // Source is fixed and title is "标题" plus id. The keyInfo expectations are built from these
        // values.
        jdbc.update("INSERT INTO article (id, source, title, display_tag, content, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                id, "新华社", "标题" + id, displayTag, content, updateTime);
    }

    private static List<Document> find(String index, Query query) throws Exception {
        // A fresh reader on each call sees every committed write without waiting for
        // SearchService. Documents are loaded before the reader closes.
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(SearchIndexer.indexPathMap.get(index))))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            List<Document> docs = new ArrayList<>();
            // Caps results at 1000 hits, above the 150 documents of the largest test here.
            for (ScoreDoc scoreDoc : searcher.search(query, 1000).scoreDocs) {
                docs.add(searcher.doc(scoreDoc.doc));
            }
            return docs;
        }
    }

    private static int count(String index) throws Exception {
        return find(index, new MatchAllDocsQuery()).size();
    }

    private static Document findOne(String index, String field, Object value) throws Exception {
        // The value is turned into its decimal text, e.g. 1001 → "1001", to match the indexed
        // term. The assert demands exactly one hit.
        List<Document> docs = find(index, new TermQuery(new Term(field, String.valueOf(value))));
        assertEquals(1, docs.size());
        return docs.get(0);
    }

    @Test
    public void rebuildIndexesChannelRowsInBatchesWithTheirArticlesAndTags() throws Exception {
        // Row id maps to feed_id id, item_id id+1000, type 1, channel 7 and sub channel id+500. So
        // item 1001 maps to article 1 and sub channel 501.
        for (long id = 1; id <= 150; id++) {
            // Only article 1 has a display tag and HTML content, so both keyInfo forms get
            // checked.
            insertArticle(id, id == 1 ? "热点" : null, id == 1 ? "<p>正文<b>内容</b></p>" : null, "2026-01-01 00:00:00");
            jdbc.update("INSERT INTO feed_channel VALUES (?, ?, 1, ?, ?)", id, id + 1000, 7, id + 500);
        }
        // Item 1001 gets two tags and item 1002 one. Both carry tag 5 科技, which the term query
        // below must find twice.
        jdbc.update("INSERT INTO feed_tag VALUES (1001, 5, '科技', 3), (1001, 8, '财经', 1), (1002, 5, '科技', 2)");
        // The deleteAll test shows that autoAll(1, 2) empties the feed index, so the count of 150
        // is not inflated by earlier tests.
        indexer.autoAll(1, 2);

        assertTrue(indexer.autoAll(1, 1));

        assertEquals(150, count("feed"));
        Document first = findOne("feed", "itemId", 1001);
        assertEquals("1", first.get("id"));
        assertEquals("7", first.get("channelId"));
        assertEquals("501", first.get("subChannelId"));
        // Each tag appears as id-name-weight followed by a comma.
        assertEquals("5-科技-3,8-财经-1,", first.get("feedTags"));
        // Expected as title + displayTag, a space, the content text without tags, a space, then
        // source.
        assertEquals("标题1热点 正文内容 新华社", first.get("keyInfo"));

        Document withoutDisplayTagAndContent = findOne("feed", "itemId", 1002);
        // With displayTag and content both null, no spaces are added: "标题2" followed by "新华社".
        assertEquals("标题2新华社", withoutDisplayTagAndContent.get("keyInfo"));
        // "科技" matches inside the whole feedTags string, so that field must be split into terms
        // when indexed.
        assertEquals(2, find("feed", new TermQuery(new Term("feedTags", "科技"))).size());
    }

    @Test
    public void deleteAllEmptiesTheChosenIndexAndAnUnknownTypeTouchesNothing() throws Exception {
        assertTrue(indexer.doUserTagJsonIndex(1L, USER_TAG_JSON));
        assertTrue(indexer.doFeedJsonIndex(1L, FEED_JSON));

        // Counts are recorded rather than assumed, because the index directories outlive earlier
        // tests.
        int feedDocs = count("feed");
        int userTagDocs = count("userTag");

        // Type 9 must still return true while leaving both indexes unchanged.
        assertTrue(indexer.autoAll(9, 2));
        assertEquals(feedDocs, count("feed"));
        assertEquals(userTagDocs, count("userTag"));

        assertTrue(indexer.autoAll(1, 2));
        assertEquals(0, count("feed"));
        assertEquals(userTagDocs, count("userTag"));

        assertTrue(indexer.autoAll(3, 2));
        assertEquals(0, count("userTag"));
    }

    @Test
    public void autoAllWithNothingToDoAndAStringDeleteFlagReleaseTheirWriters() throws Exception {
        assertTrue(indexer.autoAll(1, 1));
        assertTrue(indexer.autoAll(1, 3));
        assertTrue(indexer.autoAll(3, 1));
        assertFalse(indexer.doFeedJsonIndex(1L, "{\"_delete\":\"true\"}"));

        assertTrue(indexer.doFeedJsonIndex(1L, FEED_JSON));
        assertTrue(indexer.doUserTagJsonIndex(1L, USER_TAG_JSON));
    }

    @Test
    public void queyDataFromDBReturnsTheArticlesInsideTheTimeWindow() {
        // Three articles a day apart. The window from noon on the first day to noon on the second
        // holds only article 2.
        insertArticle(1, null, null, "2026-03-01 00:00:00");
        insertArticle(2, "热点", "<p>正文</p>", "2026-03-02 00:00:00");
        insertArticle(3, null, null, "2026-03-03 00:00:00");

        List<Article> articles = context.getBean(FeedSQLHandler.class)
                .queyDataFromDB("2026-03-01 12:00:00", "2026-03-02 12:00:00");

        assertEquals(1, articles.size());
        assertEquals(Long.valueOf(2), articles.get(0).getId());
        assertEquals("热点", articles.get(0).getDisplayTag());
    }

    private static String feedJson(String title, String opMode) {
        // Only title and opMode vary; id 7 and itemId 700 stay fixed. The title is spliced in raw,
        // so it must contain no quote.
        return "{\"itemType\":1,\"source\":\"新华社\",\"recFlag\":0,\"feedTags\":\"5-科技-3,\",\"keyInfo\":\"<p>正文</p>\","
                + "\"id\":7,\"title\":\"" + title + "\",\"itemId\":700,\"channelId\":1,\"subChannelId\":2,\"opMode\":\"" + opMode + "\"}";
    }

    @Test
    public void feedJsonAddsUpdatesReplacesAndDeletesOneDocument() throws Exception {
        assertTrue(indexer.doFeedJsonIndex(700L, feedJson("第一", "ADD")));
        // Called directly instead of waiting for the scheduled run, so existSearch can see the new
        // document.
        searchService.refreshSearchers();
        assertTrue(indexer.existSearch(700L, "itemId"));

        // A second ADD for the same itemId must leave one document, now with the new title.
        assertTrue(indexer.doFeedJsonIndex(700L, feedJson("第二", "ADD")));
        assertEquals("第二", findOne("feed", "itemId", 700).get("title"));

        assertTrue(indexer.doFeedJsonIndex(700L, feedJson("第三", "REPLACE")));
        assertEquals("第三", findOne("feed", "itemId", 700).get("title"));

        // With keyInfo renamed to "other", the call must return false and the earlier title must
        // stay.
        assertFalse(indexer.doFeedJsonIndex(700L, feedJson("第四", "REPLACE").replace("\"keyInfo\"", "\"other\"")));
        assertEquals("第三", findOne("feed", "itemId", 700).get("title"));

        // A boolean _delete removes item 700. After a refresh, existSearch no longer finds it.
        assertTrue(indexer.doFeedJsonIndex(700L, "{\"_delete\":true}"));
        assertEquals(0, find("feed", new TermQuery(new Term("itemId", "700"))).size());
        searchService.refreshSearchers();
        assertFalse(indexer.existSearch(700L, "itemId"));
    }

    @Test
    public void userTagJsonAddOfAnIndexedUserUpdatesIt() throws Exception {
        assertTrue(indexer.doUserTagJsonIndex(800L, "{\"userId\":800,\"tags\":\"科技\",\"opMode\":\"ADD\"}"));
        searchService.refreshSearchers();
        assertTrue(indexer.existSearch(800L, "userId"));

        // ADD for a userId already indexed must replace its tags, and findOne proves only one
        // document remains.
        assertTrue(indexer.doUserTagJsonIndex(800L, "{\"userId\":800,\"tags\":\"体育\",\"opMode\":\"ADD\"}"));
        assertEquals("体育", findOne("userTag", "userId", 800).get("tags"));
    }
}
