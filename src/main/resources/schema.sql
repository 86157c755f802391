CREATE TABLE IF NOT EXISTS article (
    id BIGINT PRIMARY KEY,
    source VARCHAR(255) NOT NULL,
    title VARCHAR(255) NOT NULL,
    display_tag VARCHAR(255) NULL,
    content TEXT NULL,
    rec_flag INT NOT NULL DEFAULT 0,
    update_time DATETIME NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS feed_channel (
    feed_id BIGINT NOT NULL,
    item_id BIGINT NOT NULL,
    type INT NOT NULL,
    channel_id BIGINT NOT NULL,
    sub_channel_id BIGINT NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS feed_tag (
    item_id BIGINT NOT NULL,
    tag_id BIGINT NOT NULL,
    tag_name VARCHAR(255) NOT NULL,
    weight INT NOT NULL
) DEFAULT CHARSET = utf8mb4;
