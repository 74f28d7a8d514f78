/*
 * Binds the spring.rabbit.rpc properties: the request queue, the reply queue name and the exchange
 * that the test publishes requests to.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.configurations;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "spring.rabbit.rpc")
public class RpcProperties {

  private String queue;
  private String replyQueueName;
  private String exchange;
}
