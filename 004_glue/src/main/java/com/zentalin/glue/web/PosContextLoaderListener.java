package com.zentalin.glue.web;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

/**
 * Glue Job Scheduler를 가동할 수 있는 ContextLoaderListener Class이다.
 * Java 옵션 <code>glue.scheduler.launcher</code>가 <code>true</code>인 경우에만
 * 컨텍스트가 초기화된다.
 * <ul class="classDependancies">
 *     <li>
 *         <code>org.springframework.web.context</code> 패키지의 <code>ContextLoaderListener</code>를 상속한다.
 *     </li>
 * </ul>
 *
 * @see org.springframework.web.context.ContextLoader
 */
public class PosContextLoaderListener extends ContextLoaderListener {
  /**
   *  <code>System.getProperty("glue.scheduler.launcher")</code>를 통해서 값을 가져와서
   *  true인 경우에는 Glue Framework를 초기화가 된다.
   *
   *  실행 결과만 System.out으로 처리한다.
   *
   * @param event ServletContextEvent
   * @see org.springframework.web.context.ContextLoader
   */
  public void contextInitialized(ServletContextEvent event) {
    String launcher = System.getProperty("glue.scheduler.launcher");

    if ("true".equals(launcher)) {
      super.contextInitialized(event);
      System.out.println("Glue Job Scheduler is launchable on servlet container.");
    } else {
      System.out.println("Glue Job Scheduler is not launchable. check java option, 'glue.scheduler.launcher'. ");
    }
  }
}
