/*
 * Counts pushed and received messages, each in an AtomicInteger held in a volatile field. A caller
 * asks for a reset by setting a flag. The next add call clears the flag, swaps in a fresh counter
 * at zero through a field updater, then increments, so the value returned right after a reset is
 * 1. The getters read whichever counter objects are current.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.basic.doc.NonJavaDoc;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

@NonJavaDoc
public class MessageCounter {
	
	/**
	 * Field updater that compare-and-swaps the whole pushCount reference, which the reset uses to
	 * replace the counter object instead of writing zero into it.
	 */
	private static final AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> pushCountUpdater =
            AtomicReferenceFieldUpdater.newUpdater(MessageCounter.class, AtomicInteger.class, "pushCount");
	
	private static final AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> receiveCountUpdater =
            AtomicReferenceFieldUpdater.newUpdater(MessageCounter.class, AtomicInteger.class, "receiveCount");

	
	/**
	 * 下发消息计数器
	 */
    private volatile AtomicInteger pushCount;
    
    /**
     * 接受消息计数器
     */
    private volatile AtomicInteger receiveCount;
    
    private boolean resetReceiveCount = false;
    
    private boolean resetPushCount = false;
    
    public MessageCounter() {
    	pushCount = new AtomicInteger(0);
    	receiveCount = new AtomicInteger(0);
    }
    
    /**
     * Example: with pushCount at 41 and the reset flag set, the counter is replaced by a new one
     * at 0 and this returns 1; without the flag it returns 42.
     */
    public Integer addAndGetPushCount() {
    	AtomicInteger oldValue = pushCount;
		//改清零前放重置为0,然后再调原有方法
    	if (resetPushCount) {
            resetPushCount = false;
            resetPushCount(oldValue, new AtomicInteger(0));
            return addPushCount(1);
        }
    	return addPushCount(1);
    }
    
    /**
     * 当统计接收消息次数
     * @return
     */
    public Integer addAndGetReceiveCount() {
    	AtomicInteger oldValue = receiveCount;
		//改清零前放重置为0,然后再调原有方法
    	if (resetReceiveCount) {
            resetReceiveCount = false;
            resetReceiveCount(oldValue, new AtomicInteger(0));
            return addReceiveCount(1);
        }
    	return addReceiveCount(1);
    }
    
    private void resetPushCount(AtomicInteger oldValue, AtomicInteger newValue) {
    	// Swaps only if the field still holds the counter read before the flag check; if another
    	// thread has already replaced it, the field is left alone and the increment lands on
    	// whichever counter is current.
    	pushCountUpdater.compareAndSet(this, oldValue, newValue);
    }
    
    private void resetReceiveCount(AtomicInteger oldValue, AtomicInteger newValue) {
    	receiveCountUpdater.compareAndSet(this, oldValue, newValue);
    }
    
    private int addPushCount(int increment) {
    	return pushCount.addAndGet(increment);
    }
    
    private int addReceiveCount(int increment) {
    	return receiveCount.addAndGet(increment);
    }
    
    public Integer getPushCount() {
    	return pushCount.get();
    }
    
    public Integer getReceiveCount() {
    	return receiveCount.get();
    }
    
    public boolean isResetReceiveCount() {
    	return resetReceiveCount;
    }
    
    public void setResetReceiveCount(boolean resetReceiveCount) {
    	this.resetReceiveCount = resetReceiveCount;
    }
    
    public boolean isResetPushCount() {
    	return resetPushCount;
    }
    
    public void setResetPushCount(boolean resetPushCount) {
    	this.resetPushCount = resetPushCount;
    }
}
