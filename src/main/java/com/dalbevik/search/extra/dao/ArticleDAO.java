/*
 * Reads article rows and feed channel rows through named-parameter JDBC. BeanPropertyRowMapper
 * maps each row onto a bean by matching snake_case columns to camelCase properties. The three
 * queries return articles updated inside a time window, articles with given ids, or every channel
 * row.
 */
package com.dalbevik.search.extra.dao;

import com.dalbevik.search.extra.domain.Article;
import com.dalbevik.search.extra.domain.FeedChannel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ArticleDAO {
    /**
     * Shared by both article queries. itemId, channelId, subChannelId and itemType are not
     * selected, so mapped Articles keep them null.
     */
    private static final String ARTICLE_COLUMNS =
            "SELECT id, source, title, display_tag, content, rec_flag FROM article";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    public List<Article> getArticleForIndex(String startTime, String endTime) {
        // BETWEEN includes both bounds, and the times are passed as strings for the database to
        // compare.
        return jdbcTemplate.query(ARTICLE_COLUMNS + " WHERE update_time BETWEEN :startTime AND :endTime",
                new MapSqlParameterSource("startTime", startTime).addValue("endTime", endTime),
                new BeanPropertyRowMapper<>(Article.class));
    }

    public List<FeedChannel> getFeedChannels() {
        // No WHERE clause, so the whole table is loaded.
        return jdbcTemplate.query("SELECT feed_id, item_id, type, channel_id, sub_channel_id FROM feed_channel",
                new BeanPropertyRowMapper<>(FeedChannel.class));
    }

    public List<Article> getAllArticleForIndex(List<Long> ids) {
        // The named template expands the list into one placeholder per id.
        return jdbcTemplate.query(ARTICLE_COLUMNS + " WHERE id IN (:ids)",
                new MapSqlParameterSource("ids", ids), new BeanPropertyRowMapper<>(Article.class));
    }
}
