CREATE TABLE IF NOT EXISTS approval_rule_info (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    approval_process_name VARCHAR(100) NOT NULL,
    approval_type INT,
    department_code VARCHAR(32),
    enable_status INT NOT NULL DEFAULT 1,
    start_user_ids VARCHAR(1000),
    start_user_names VARCHAR(2000),
    approval_user_ids VARCHAR(1000),
    approval_user_names VARCHAR(2000),
    approval_node_length INT,
    pinyin_capital VARCHAR(100),
    create_date DATETIME,
    create_user_id INT,
    create_user_name VARCHAR(64),
    update_date DATETIME
);

CREATE TABLE IF NOT EXISTS approval_node (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    approval_rule_id BIGINT NOT NULL,
    node_step INT NOT NULL,
    status INT,
    node_user_ids VARCHAR(1000),
    node_user_names VARCHAR(2000),
    next_user_ids VARCHAR(1000),
    next_user_names VARCHAR(2000),
    is_finish CHAR(1)
);

CREATE TABLE IF NOT EXISTS approval_user_relation (
    approval_id BIGINT NOT NULL PRIMARY KEY,
    user_ids VARCHAR(1000),
    start_users TEXT,
    approval_nodes TEXT
);

CREATE TABLE IF NOT EXISTS approval_process (
    process_id VARCHAR(32) NOT NULL PRIMARY KEY,
    rule_id INT,
    business_no VARCHAR(64) NOT NULL,
    business_type INT,
    business_desc VARCHAR(100),
    status INT,
    create_user_id BIGINT,
    create_user_name VARCHAR(64),
    create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);

CREATE TABLE IF NOT EXISTS approval_process_node_flow (
    flow_id VARCHAR(32) NOT NULL PRIMARY KEY,
    process_id VARCHAR(32) NOT NULL,
    node_id BIGINT,
    rule_id BIGINT,
    node_step INT,
    business_no VARCHAR(64) NOT NULL,
    business_type INT,
    business_desc VARCHAR(100),
    node_user_ids VARCHAR(1000),
    node_user_names VARCHAR(2000),
    user_id BIGINT,
    user_name VARCHAR(64),
    approve_desc VARCHAR(500),
    status INT,
    create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);

CREATE TABLE IF NOT EXISTS user (
    id INT NOT NULL PRIMARY KEY,
    user_name VARCHAR(64),
    approval_id BIGINT
);
