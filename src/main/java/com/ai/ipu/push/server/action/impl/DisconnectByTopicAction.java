package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.push.server.action.IPushAction;
import com.ailk.common.data.IData;

/**
 * 断开主题为xxx收到客户端连接
 */
@NonJavaDoc
public class DisconnectByTopicAction implements IPushAction {

    /**
     * Not implemented; callers receive null instead of a result map.
     */
    @Override
    public IData doAction(IData params) {
        // TODO 断开主题为xxx收到客户端连接
        return null;
    }

}
