/*
 * Spring Boot entry point that starts the application context, with component scanning rooted at
 * this class's package.
 */
package kz.welbevio.rabbitmqtorequestdispatcher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RabbitmqToRequestDispatcherApplication {

  public static void main(final String[] args) {
    SpringApplication.run(RabbitmqToRequestDispatcherApplication.class, args);
  }
}
