package com.talberel.base.service;

import com.talberel.approve.bo.BusinessResultBO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

import javax.annotation.Resource;

/**
 * 审批结果回调业务端：the result is published as an application event, which a business module
 * receives with {@code @EventListener}.
 */
@Service
public class ApprovalCompleteService {
    private static final Logger log = LoggerFactory.getLogger(ApprovalCompleteService.class);
    @Resource
    private ApplicationEventPublisher applicationEventPublisher;

    public void callback(BusinessResultBO businessResultBO) {
        log.info("approval result callback : [{}]", businessResultBO);
        applicationEventPublisher.publishEvent(businessResultBO);
    }
}
