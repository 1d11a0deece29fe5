/*
 * Picks the MQTT server manager once and then reuses it. It reads mqttServerType from PushConfig
 * and uses the standard manager only for "standard". Any other value, or an exception while
 * reading the setting, gives the stable manager.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.config.PushConfig;

/**
 * mqtt服务管理器获取工厂
 * 
 *
 */
public class MqttServerManagerFactory {
	private static IMqttServerManager mqttServerManager = null;

	/**
	 * 获取mqtt服务管理器
	 * 
	 * @return
	 */
	public static IMqttServerManager getMqttServerManager() {
		if (mqttServerManager == null) {
			String mqttServerType = null;
			try {
				mqttServerType = PushConfig.getValue("mqttServerType");
			} catch (Exception e) {
				mqttServerType = "stable";
			}
			if ("standard".equals(mqttServerType)) {
				mqttServerManager = StandardMqttServerManager.getInstance();
			} else {
				mqttServerManager = StableMqttServerManager.getInstance();
			}
		}
		return mqttServerManager;
	}
}
