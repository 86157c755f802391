/*
 * Writes Lucene documents for feed items and user tags into on-disk indexes whose directories come
 * from the shared indexPathMap. Single-item changes arrive as JSON: doFeedJsonIndex and
 * doUserTagJsonIndex parse it, open a fresh IndexWriter, build a Document and hand the writer to
 * the add, update or delete helper, which commits and closes it. Bulk work through autoAll either
 * wipes an index or rebuilds the feed index from the database in batches of 100 through
 * FeedSQLHandler. existSearch reads through the SearcherManagers held by SearchService, so an add
 * becomes an update when that searcher already sees the id.
 */
package com.dalbevik.xxtt.index.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbevik.search.extra.domain.Article;
import com.dalbevik.search.extra.domain.FeedChannel;
import com.dalbevik.search.extra.domain.FeedTag;
import com.dalbevik.xxtt.index.DBHandler.FeedSQLHandler;
import com.dalbevik.xxtt.index.service.SearchService;
import com.dalbevik.xxtt.index.util.HtmlParseUtil;
import org.wltea.analyzer.lucene.IKAnalyzer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SearchIndexer {

    private final static Logger logger = LogManager.getLogger(SearchIndexer.class);

	private static final ObjectMapper mapper = new ObjectMapper();
	@Value("${feed_index_path}")
	private String feedIndexPath;

	@Value("${rec_feed_index_path}")
	private String recFeedIndexPath;

	@Value("${user_index_path}")
	private String userIndexPath;

	/**
	 * Static and concurrent so every instance, including the one built in main, and other classes
	 * see the same paths; the keys are "feed", "userTag" and "recFeed", and a missing or empty
	 * path makes the JSON entry points return false.
	 */
	public static final Map<String,String> indexPathMap= Maps.newConcurrentMap();

	@PostConstruct
	public void init(){
		indexPathMap.put("feed",feedIndexPath);
		indexPathMap.put("userTag",userIndexPath);
		indexPathMap.put("recFeed",recFeedIndexPath);

	}


	@Autowired
	private FeedSQLHandler feedSQLHandler;

	/**
	 * Used outside Spring, as in main: reads the three paths from a properties file on the
	 * classpath and publishes them to the shared map. No injection happens here, so feedSQLHandler
	 * stays null and the database rebuild cannot run from such an instance.
	 */
	public SearchIndexer(String confPath) {
		Properties properties = new Properties();
		try (InputStream inStream = this.getClass().getClassLoader()
				.getResourceAsStream(confPath)) {
			properties.load(inStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.feedIndexPath = properties.getProperty("feed_index_path");
		this.userIndexPath = properties.getProperty("user_index_path");
		this.recFeedIndexPath = properties.getProperty("rec_feed_index_path");
		indexPathMap.put("feed",feedIndexPath);
		indexPathMap.put("userTag",userIndexPath);
		indexPathMap.put("recFeed",recFeedIndexPath);

	}
	public SearchIndexer(){

	}




    /**
     * Opens a new writer on every call and returns null on an IOException, which every caller
     * checks. Lucene allows one open writer per directory, so a call made before the earlier
     * writer is closed cannot get the write lock and yields null; this is why each helper below
     * closes its writer when done.
     */
    private IndexWriter getIndexWriter(String localIndexPath){
		try {
			Directory directory = FSDirectory.open(new File(localIndexPath));
			Analyzer analyzer = new IKAnalyzer(true);
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_9, analyzer);
			// Appends to an existing index or creates one when the directory holds none, so
			// per-item calls never wipe earlier documents.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			config.setUseCompoundFile(true);
			// The warmer only logs; merged segments are not preloaded.
			config.setMergedSegmentWarmer(new IndexWriter.IndexReaderWarmer() {
				@Override
				public void warm(AtomicReader reader) throws IOException {
					logger.info("invoked to warm the reader on the newly merged segment");
				}
			});
			return new IndexWriter(directory, config);
		} catch (IOException e) {
			logger.error(e, e);
			return null;
		}

	}

	/**
	 * opMode "ADD" adds, or updates if the id is already indexed; any other opMode updates; a true
	 * "_delete" removes every document whose itemId term equals the itemId argument. The term uses
	 * the argument while the stored itemId comes from the JSON, so the two must agree for later
	 * updates to find the document. Malformed JSON throws from readValue before any writer exists;
	 * a missing opMode or field after that is caught below and gives false.
	 */
	public boolean doFeedJsonIndex(Long itemId,String data) throws IOException {
		logger.info("start doFeedJsonIndex itemId={}",itemId);
		Map<String, Object> map =  mapper.readValue(data, new TypeReference<HashMap<String,Object>>(){});
		String path=indexPathMap.get("feed");


		if(Strings.isNullOrEmpty(path))return false;
		IndexWriter indexWriter= getIndexWriter(path);
		if(null==indexWriter)return false;
		try {
			boolean isDelete=false;
			if(null!=map.get("_delete")){
				// "_delete" is cast directly, so it must be a JSON boolean; any other value returns false.
				isDelete=(Boolean) map.get("_delete");
			}
			if (isDelete) {
				return doDeleteIndex(itemId,"itemId",indexWriter);
			} else {
				Document doc=parseData(map);
				if(null==doc)return false;
				String opMode=(String) map.get("opMode");
				if(opMode.equals("ADD")){
					return doAddIndex(itemId, "itemId", indexWriter, doc);
				}else{
					return doUpdateIndex(itemId, "itemId", indexWriter, doc);
				}

			}
		}catch (Exception e){
			logger.error(e,e);
			// Releases the write lock so the next getIndexWriter call can open the directory.
			indexWriter.close();
			return false;
		}
	}

	/**
	 * Builds the feed document straight from the JSON map. itemType must be a JSON integer because
	 * it is cast to int, and id, title, itemId, itemType, channelId and subChannelId must be
	 * present because toString is called on them; for itemType 1, source and recFlag are required
	 * too. feedTags goes in twice: as searchable text and as per-document binary values for
	 * reading the raw string back.
	 */
	private Document parseData(Map<String, Object> map){
		Document doc = new Document();
		int type=(int)map.get("itemType");
		if(type==1){
			doc.add(new StringField("source", (String)map.get("source"), Field.Store.YES));
			String tags=(String)map.get("feedTags");
			if(null!=tags){
				doc.add(new TextField("feedTags", tags, Field.Store.YES));
				// getBytes uses the platform default charset, so readers must decode with the same
				// one.
				doc.add(new BinaryDocValuesField("feedTags", new BytesRef(tags.getBytes())));
			}
			String displayTags=(String)map.get("displayTags");
			if (!Strings.isNullOrEmpty(displayTags)) {
				doc.add(new TextField("displayTags", displayTags, Field.Store.YES));
			}
			doc.add(new StringField("recFlag", map.get("recFlag").toString(), Field.Store.YES));

		}
		String toKeyIndex = HtmlParseUtil.htmlRemoveTag((String)map.get("keyInfo"));
		doc.add(new TextField("keyInfo", toKeyIndex, Field.Store.YES));
		// StringField indexes its value as one untokenized term, so the id terms built by update
		// and delete match exactly; itemId 42 is stored as "42" and found by the term "42".
		doc.add(new StringField("id", map.get("id").toString(), Field.Store.YES));
		doc.add(new TextField("title", map.get("title").toString(), Field.Store.YES));
		doc.add(new StringField("itemId", map.get("itemId").toString(), Field.Store.YES));
		doc.add(new StringField("itemType", map.get("itemType").toString(), Field.Store.YES));
		doc.add(new StringField("channelId", map.get("channelId").toString(), Field.Store.YES));
		doc.add(new StringField("subChannelId", map.get("subChannelId").toString(), Field.Store.YES));
		return doc;
	}

	/**
	 * Same flow as doFeedJsonIndex for the user tag index, keyed on the userId argument and with
	 * no delete path.
	 */
	public boolean doUserTagJsonIndex(Long userId,String data) throws IOException {
		logger.info("start doUserTagJsonIndex itemId={}",userId);
		Map<String, Object> map =  mapper.readValue(data, new TypeReference<HashMap<String,Object>>(){});
		String path=indexPathMap.get("userTag");

		if(Strings.isNullOrEmpty(path))return false;
		IndexWriter indexWriter= getIndexWriter(path);
		if(null==indexWriter)return false;
		try {

				Document doc=parseUserTagData(map);
				if(null==doc)return false;
				String opMode=(String) map.get("opMode");
				if(opMode.equals("ADD")){
					return doAddIndex(userId, "userId", indexWriter, doc);
				}else{
					return doUpdateIndex(userId, "userId", indexWriter, doc);
				}

		}catch (Exception e){
			logger.error(e,e);
			indexWriter.close();
			return false;
		}
	}

	/**
	 * userId and tags must both be present; tags is split into terms by the writer's analyzer.
	 */
	private Document parseUserTagData(Map<String, Object> map){
		Document doc = new Document();
		doc.add(new StringField("userId", map.get("userId").toString(), Field.Store.YES));
		doc.add(new TextField("tags", (String)map.get("tags"), Field.Store.YES));

		return doc;
	}



	/**
	 * updateDocument removes every document whose uniqueField term equals the id, then adds doc.
	 * Commit and close follow; an IOException from the update is logged and thrown on, and the
	 * caller closes the writer.
	 */
	public boolean doUpdateIndex(long itemId,String uniqueField, IndexWriter iwriter,Document doc) throws Exception {
		logger.info("start doUpdateIndex itemId={}, uniqueField={} ",itemId,uniqueField);
		try {
			// Because the new document replaces every match, indexing the same id twice through
			// this path still leaves exactly one document.
			iwriter.updateDocument(new Term(uniqueField,String.valueOf(itemId)),doc);
		} catch (IOException ex) {
			logger.error(ex,ex);
			throw ex;
		}
		iwriter.commit();
		iwriter.close();
		logger.info("doUpdateIndex ok, itemId = {}",itemId);
		return true;
	}
	/**
	 * Existence is checked through SearchService's searcher, not through this writer, so it
	 * reflects only what that searcher was last refreshed to; when the id is found the call
	 * becomes an update, which commits and closes the writer itself.
	 */
	public boolean doAddIndex(long itemId,String uqField,IndexWriter iwriter,Document doc) throws Exception {
		logger.info("start doAddIndex id={}, uniqueField={}",itemId,uqField);
        try {
			boolean exist = existSearch(itemId,uqField);
			if(exist){
				return doUpdateIndex(itemId,uqField,iwriter,doc);
			}
			iwriter.addDocument(doc);
        } catch (IOException ex) {
			logger.error(ex,ex);
			throw ex;
        }
		iwriter.commit();
		iwriter.close();
		logger.info("doAddIndex ok, itemId = {}",itemId);
		return true;
	}

	/**
	 * An id with no match still commits and returns true. An IOException skips the close and is
	 * thrown on, and the JSON caller then closes the writer.
	 */
	public boolean doDeleteIndex(long itemId,String uqField,IndexWriter iwriter)throws Exception{
		logger.info("start doDeleteIndex itemId={}",itemId);
		try {
			iwriter.deleteDocuments(new Term(uqField,String.valueOf(itemId)));
			iwriter.commit();
			iwriter.close();
		} catch (IOException ex) {
			logger.error(ex,ex);
			throw ex;
		}
		logger.info("doDeleteIndex ok, itemId = {}",itemId);

		return true;
	}
	/**
	 * Empties the whole index the writer points at. An IOException is only logged, so true comes
	 * back even when nothing was deleted or committed.
	 */
	public boolean doDeleteAll(IndexWriter iwriter)throws Exception{
		logger.info("start doDeleteAll ");
		try {
			iwriter.deleteAll();
			iwriter.commit();
			iwriter.close();
		} catch (IOException ex) {
			logger.error(ex,ex);
		}
		logger.info("doDeleteAll ok");

		return true;
	}



	/**
	 * Picks the userTag SearcherManager for the "userId" field and the feed one for any other
	 * field, then reports whether any document has that field equal to the id. A missing manager
	 * or any search error gives false, which makes doAddIndex add rather than update. The acquired
	 * searcher is released in finally so the manager can close old readers after refreshes.
	 */
	public boolean existSearch(Long itemId,String field)throws Exception{
		SearcherManager searcherManager=null;
		if("userId".equals(field)){
			searcherManager= SearchService.searcherManagerMap.get("userTag");
		}else {
			searcherManager= SearchService.searcherManagerMap.get("feed");
		}

		if(null==searcherManager) return false;

		IndexSearcher indexSearcher=null;
		try{
			indexSearcher= searcherManager.acquire();

			BooleanQuery query= new BooleanQuery();
			query.add(new TermQuery(new Term(field, String.valueOf(itemId))), BooleanClause.Occur.MUST);

			// Only whether a hit exists matters, so one result is enough; totalHits still counts
			// every match.
			TopDocs topDocs= indexSearcher.search(query,1);
			int hit=topDocs.totalHits;
			logger.info("existSearch has same {} num is : {}",itemId,hit);
			return hit!=0;
		}catch (Exception e){
			logger.error(e,e);
		}finally {
			if(searcherManager!=null){
				if(indexSearcher!=null){
					try {
						searcherManager.release(indexSearcher);
					} catch (IOException e) {
						logger.error(e,e);
					}
				}
			}
		}
		return false;

	}

	/*
   * indexType : 1 -feedIndex   3 userTag
   * indexAction : 1 -add   2 -delete
   * */
	public boolean autoAll(int indexType, int action) throws IOException {
		// indexType 1 opens the feed writer: action 1 rebuilds from the database, action 2 deletes
		// all, and any other action just closes it. indexType 3 supports only delete. Any other
		// type opens nothing and still returns true, as do runs where the rebuild or delete logs
		// an error.
		switch (indexType) {
			case 1:
				logger.info("start to delete all index from recFeed Index!");
				IndexWriter feedIndexWriter=getIndexWriter(indexPathMap.get("feed"));
				if(null==feedIndexWriter) return false;
				if (action == 1) {
					doIndexAllArticle(feedIndexWriter);
				} else if (action == 2) {
					try {
						doDeleteAll(feedIndexWriter);
					} catch (Exception e) {
						logger.error("del index file failed!!!", e);
					}
				} else {
					feedIndexWriter.close();
				}
				break;
			case 3:
				IndexWriter userTagIndexWriter=getIndexWriter(indexPathMap.get("userTag"));
				if(null==userTagIndexWriter)return false;
				if (action == 2) {
					try {
						doDeleteAll(userTagIndexWriter);
					} catch (Exception e) {
						logger.error("del index file failed!!!", e);
					}
				} else {
					userTagIndexWriter.close();
				}
				break;
			default:
				break;
		}
		return true;
		}

	/**
	 * Each channel row becomes a stub Article holding only ids and channel fields; indexAllArticle
	 * fetches the full content one batch at a time. An empty channel list closes the writer and
	 * returns true without touching the index.
	 */
	private boolean doIndexAllArticle(IndexWriter indexWriter) {
		List<FeedChannel> feedChannels = feedSQLHandler.getFeedChannels();
		logger.info("doIndexAll get size = {}", feedChannels.size());
		if (CollectionUtils.isEmpty(feedChannels)) {
			logger.info("no data for index......");
			try {
				indexWriter.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
			return true;
		}
		List<Article> articles = Lists.newLinkedList();
        for (FeedChannel feedChannel:feedChannels){
            Article article= new Article();
            article.setItemId(feedChannel.getItemId());
            article.setItemType(feedChannel.getType());
            article.setId(feedChannel.getFeedId());
            article.setSubChannelId(feedChannel.getSubChannelId());
            article.setChannelId(feedChannel.getChannelId());
            articles.add(article);
        }

		// index in batches of 100 articles
		try {
			if (articles.size() <= 100) {
				indexAllArticle(articles, indexWriter);
			} else {
				// Worked example: 250 articles give batchCount 2, so batches [0,100) and [100,200)
				// run; the loop leaves i at 3, and the remaining 50 are indexed as [200,250). At
				// exactly 200 the remainder is 0 and no extra batch runs.
				int batchCount = articles.size() / 100;
				int i;
				for (i = 1; i <= batchCount; i++) {
					List<Article> batch = articles.subList((i - 1) * 100, i * 100);
					indexAllArticle(batch, indexWriter);
				}
				if (articles.size() % 100 > 0) {
					List<Article> articleList = articles.subList((i - 1) * 100, articles.size());
					indexAllArticle(articleList, indexWriter);
				}

			}
		} catch (Exception e) {
			// A failing batch stops the remaining ones, while batches already committed stay in
			// the index.
			logger.error(e, e);
		}
		try {
			// Closed on every outcome so that the write lock is freed.
			indexWriter.close();
		} catch (IOException e) {
			logger.error(e, e);
		}
		return true;
	}

	/**
	 * Fetches full articles for the batch ids, copies the channel-side fields from the stub with
	 * the same id onto each, and adds them; rows whose id was not requested are skipped. Each
	 * batch is merged down to one segment and committed, so its work survives if a later batch
	 * fails.
	 */
	private void indexAllArticle(List<Article> articles, IndexWriter indexWriter) throws Exception {
		logger.info("start to indexArticleDate ......");

		List<Long> ids = Lists.newLinkedList();
		Map<Long, Article> articleMap = Maps.newHashMap();
		for (Article article : articles) {
			ids.add(article.getId());
			articleMap.put(article.getId(), article);
		}
		List<Article> aArticles = feedSQLHandler.queyAllDataFromDB(ids);
		if (CollectionUtils.isEmpty(aArticles)) {
			logger.info("data get error for index......");
		}
		logger.info("select {} num articles for index!", articles.size());
		Article mappedArticle;
		for (Article article : aArticles) {
			mappedArticle = articleMap.get(article.getId());
			if(null!=mappedArticle){
				article.setItemId(mappedArticle.getItemId());
				article.setItemType(mappedArticle.getItemType());
				article.setSubChannelId(mappedArticle.getSubChannelId());
				article.setChannelId(mappedArticle.getChannelId());
				addArticle(article, indexWriter);
			}
		}

		indexWriter.forceMerge(1);
		indexWriter.commit();
        /* 打印出写索引到文件中索引文档的数量 */
        logger.info("max doc: " + indexWriter.maxDoc());

	}

	/**
	 * An IOException on one document is logged and that article is skipped while the rest of the
	 * batch goes on.
	 */
	private void addArticle(Article article, IndexWriter writer) {
		Document doc = addArticleDocument(article);
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			logger.error(e, e);
		}
	}


	/**
	 * feedTags is one string with a trailing comma, e.g. "5-news-3,7-tech-1,".
	 */
	private Document addArticleDocument(Article article) {
		Document doc = new Document();
		doc.add(new StringField("source", article.getSource(), Field.Store.YES));

		// One tag query runs per article, so a batch of 100 costs 100 tag lookups; each tag is
		// written as tagId-tagName-weight.
		List<FeedTag> tags=feedSQLHandler.getFeedTagsByItemId(article.getItemId(),1);
		if(!CollectionUtils.isEmpty(tags)){
			StringBuilder articleTags= new StringBuilder();
			for(FeedTag tag:tags){
				articleTags.append(tag.getTagId()).append("-").append(tag.getTagName()).append("-").append(tag.getWeight()).append(",");
			}
			doc.add(new TextField("feedTags", articleTags.toString(), Field.Store.YES));
			doc.add(new BinaryDocValuesField("feedTags", new BytesRef(articleTags.toString().getBytes())));
		}
		// keyInfo is the catch-all search text: title, display tags, content and source joined
		// with no separator, with nulls as empty, then stripped of HTML; title "A" and source "B"
		// with no tags or content give "AB" before stripping.
		String keyInfo = "";
		keyInfo = keyInfo + Strings.nullToEmpty(article.getTitle());
		keyInfo = keyInfo + Strings.nullToEmpty(article.getDisplayTag());
		keyInfo = keyInfo + Strings.nullToEmpty(article.getContent());
		keyInfo = keyInfo + Strings.nullToEmpty(article.getSource());
		String toKeyIndex = HtmlParseUtil.htmlRemoveTag(keyInfo);
		doc.add(new TextField("keyInfo", toKeyIndex, Field.Store.YES));
		doc.add(new StringField("id", String.valueOf(article.getId()), Field.Store.YES));
		doc.add(new TextField("title", article.getTitle(), Field.Store.YES));
		String displayTags = article.getDisplayTag();
		if (!Strings.isNullOrEmpty(displayTags)) {
			doc.add(new TextField("displayTags", article.getDisplayTag(), Field.Store.YES));
		}
		// These field names match the ones parseData writes, so documents from the rebuild and
		// from JSON updates are searched and replaced the same way.
		doc.add(new StringField("itemId", String.valueOf(article.getItemId()), Field.Store.YES));
		doc.add(new StringField("itemType", String.valueOf(article.getItemType()), Field.Store.YES));
		doc.add(new StringField("channelId", String.valueOf(article.getChannelId()), Field.Store.YES));
		doc.add(new StringField("subChannelId", String.valueOf(article.getSubChannelId()), Field.Store.YES));
		doc.add(new StringField("recFlag", String.valueOf(article.getRecFlag()), Field.Store.YES));
		return doc;
	}



	/**
	 * Standalone entry point: loads index.properties, opens a writer on the feed path with the
	 * same settings as getIndexWriter, deletes every document in the feed index, and reports the
	 * elapsed time.
	 */
	public static void main(String[]args){
		logger.info("running Search indexer!");
		String confPath="index.properties";
		SearchIndexer index = new SearchIndexer(confPath);
		Stopwatch stopwatch = Stopwatch.createStarted();
		try{
			String path=SearchIndexer.indexPathMap.get("feed");
			Directory directory = FSDirectory.open(new File(path));
			Analyzer analyzer = new IKAnalyzer(true);
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_9, analyzer);
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			config.setUseCompoundFile(true);
			config.setMergedSegmentWarmer(new IndexWriter.IndexReaderWarmer() {
				@Override
				public void warm(AtomicReader reader) throws IOException {
					logger.info("invoked to warm the reader on the newly merged segment");
				}
			});
			IndexWriter  indexWriter=new IndexWriter(directory,config);

			index.doDeleteAll(indexWriter);
		}catch(IOException e){
			logger.info(" caught a " + e.getClass() +
					"\n with message: " + e.getMessage());

		} catch (Exception e) {
			e.printStackTrace();
		}


		stopwatch.stop();
		System.out.println(stopwatch);
		logger.info("create index use time:" + stopwatch);
	}
}
