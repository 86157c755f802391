/*
 * Thin Spring service that passes feed queries to two DAOs: article rows for a time window or for
 * a list of ids, every feed channel entry, and the tags attached to one item. SearchIndexer uses
 * the channel list, the id lookup and the tag lookup when it rebuilds the feed index.
 */
package com.dalbevik.xxtt.index.DBHandler;

import com.dalbevik.search.extra.dao.ArticleDAO;
import com.dalbevik.search.extra.dao.FeedTagDAO;
import com.dalbevik.search.extra.domain.Article;
import com.dalbevik.search.extra.domain.FeedChannel;
import com.dalbevik.search.extra.domain.FeedTag;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FeedSQLHandler {
    private static final Logger logger = LogManager.getLogger(FeedSQLHandler.class);
    @Autowired
    private ArticleDAO articleDAO;

    @Autowired
    private FeedTagDAO feedTagDAO;

    public List<Article> queyDataFromDB(String startTime,String endTime){
        return articleDAO.getArticleForIndex(startTime, endTime);
    }

    public List<FeedChannel>getFeedChannels(){
        return articleDAO.getFeedChannels();
    }
    /**
     * SearchIndexer matches the returned articles back to the requested ids by id, so rows need
     * not come back in request order.
     */
    public List<Article> queyAllDataFromDB(List<Long>ids){
        return articleDAO.getAllArticleForIndex(ids);
    }


    public List<FeedTag> getFeedTagsByItemId(Long itemId , Integer itemType){
        return feedTagDAO.getTags(itemId);
    }
}
