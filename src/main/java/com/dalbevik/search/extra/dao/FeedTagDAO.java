/*
 * Loads the tags of one item from feed_tag. Each row is mapped by column name onto a FeedTag
 * holding its id, name and weight.
 */
package com.dalbevik.search.extra.dao;

import com.dalbevik.search.extra.domain.FeedTag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class FeedTagDAO {
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    public List<FeedTag> getTags(Long itemId) {
        // No ORDER BY is given, so rows come back in the database's order. An itemId with no rows
        // yields an empty list.
        return jdbcTemplate.query("SELECT tag_id, tag_name, weight FROM feed_tag WHERE item_id = :itemId",
                new MapSqlParameterSource("itemId", itemId), new BeanPropertyRowMapper<>(FeedTag.class));
    }
}
