/*
 * Pushes notifications to the host's notification service, which it finds at run time through an
 * OSGi ServiceTracker keyed by that service's class name. Spring supplies the bundle context, and
 * the tracker is opened there and closed on destroy. sendNotification asks the tracker for the
 * current service on each call and only logs when the service is missing or the call fails.
 */
package net.syrolix.common;

import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Component;

@Component
public class NotificationSender implements BundleContextAware, DisposableBean {

  private ServiceTracker serviceTracker_m = null;
  private static String className_m = "com.atlassian.mywork.service.LocalNotificationService";
  private static final Logger logger_m = LoggerFactory.getLogger(NotificationSender.class);
  public void sendNotification(String pluginKey, String userName, String title, String pageUrl, String message) {
    try {
      LocalNotificationService localNotificationService =
              (LocalNotificationService) serviceTracker_m.getService();
      // The tracked service can come and go; a null means none is registered now, and the problem
      // is logged instead of thrown.
      if (localNotificationService != null) {
        // Notifications are grouped under the plugin key plus .notifications, and the title serves
        // as both notification title and item title; get() waits for the create-or-update to
        // finish so that its errors surface in the catch below.
        localNotificationService.createOrUpdate(userName,
                new NotificationBuilder()
                        .application(pluginKey)
                        .title(title)
                        .itemTitle(title)
                        .itemUrl(pageUrl)
                        .description(message)
                        .groupingId(pluginKey + ".notifications")
                        .createNotification()).get();
      } else {
        logger_m.error("LocalNotificationService class not found");
      }
    } catch( Exception e ) {
      logger_m.error(e.getMessage());
    }
  }

  @Override
  public void setBundleContext( BundleContext bundleContext ) {
    // Tracks by class name with no customizer, so getService returns whatever the registry holds
    // under that name.
    serviceTracker_m = new ServiceTracker(bundleContext,className_m,null);
    serviceTracker_m.open();
  }

  @Override
  public void
  destroy() throws Exception {
    serviceTracker_m.close();
  }
}
