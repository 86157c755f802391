/*
 * Bean for one feed_tag row, filled by FeedTagDAO.getTags. Its id, name and weight come from
 * tag_id, tag_name and weight.
 */
package com.dalbevik.search.extra.domain;

public class FeedTag {
    private Long tagId;
    private String tagName;
    private Integer weight;

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
