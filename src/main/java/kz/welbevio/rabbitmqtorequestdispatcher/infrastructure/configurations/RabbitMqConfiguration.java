/*
 * Declares the RPC request queue, the reply queue and a topic exchange, all named from
 * RpcProperties, and binds each queue to the exchange with its own name as routing key.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.configurations;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMqConfiguration {

  @Autowired
  private RpcProperties rpcProperties;

  @Bean
  public Queue rpcQueue() {
    return new Queue(rpcProperties.getQueue());
  }

  @Bean
  public Queue rpcReplyQueue() {
    return new Queue(rpcProperties.getReplyQueueName());
  }

  @Bean
  public TopicExchange rpcTopicExchange() {
    return new TopicExchange(rpcProperties.getExchange());
  }

  @Bean
  public Binding rpcQueueBinding() {
    // Inside a @Configuration class, the calls to rpcQueue() and rpcTopicExchange() return the
    // container's singleton beans rather than new instances.
    return BindingBuilder.bind(rpcQueue()).to(rpcTopicExchange()).with(rpcProperties.getQueue());
  }

  @Bean
  public Binding rpcReplyQueueBinding() {
    return BindingBuilder.bind(rpcReplyQueue()).to(rpcTopicExchange()).with(rpcProperties.getReplyQueueName());
  }
}
