package com.talberel.base;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 系统配置，取自application.yml的system前缀
 */
@Data
@Component
@ConfigurationProperties(prefix = "system")
public class SystemConfig {
    /**
     * 审批规则总数上限
     */
    private Long approvalTotalCount;
    /**
     * 每个审批规则的发起人数上限
     */
    private Long approvalStartUserCount;
}
