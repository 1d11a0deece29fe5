/*
 * Contract for actions run by the HTTP server; the returned data becomes its JSON reply.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * 推送服务的HTTP动作，类名为[action]Action，位于action.impl包下
 */
public interface IPushAction {
    IData doAction(IData params);
}
