package cn.melneria.api.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the running Spring context, so that static code can reach its beans.
 */
public class EnvUtils implements ApplicationContextAware {
	private static ApplicationContext env;

	public static ApplicationContext getEnv() {
		return env;
	}

	public void setApplicationContext(ApplicationContext context) {
		env = context;
	}
}
