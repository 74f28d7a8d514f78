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
  private RpcProperties confStorage;

  @Bean
  public Queue rpcQueue() {
    return new Queue(confStorage.getQueue());
  }

  @Bean
  public Queue rpcReplyQueue() {
    return new Queue(confStorage.getReplyQueueName());
  }

  @Bean
  public TopicExchange rpcTopicExchange() {
    return new TopicExchange(confStorage.getExchange());
  }

  @Bean
  public Binding rpcQueueBinding() {
    return BindingBuilder.bind(rpcQueue()).to(rpcTopicExchange()).with(confStorage.getQueue());
  }

  @Bean
  public Binding rpcReplyQueueBinding() {
    return BindingBuilder.bind(rpcReplyQueue()).to(rpcTopicExchange()).with(confStorage.getReplyQueueName());
  }
}
