/*
 * Integration test that starts the application on a random port and publishes raw request messages
 * to the configured exchange and queue. It then checks the replies produced by dispatching them to
 * the TestHandlers endpoints. call() tags each message with a fresh correlation id and the reply
 * queue. It reads the reply queue until a message with that id arrives, so replies left over from
 * earlier calls are discarded. One test checks a successful handler result. The other expects
 * statuses 500, 400, 500 and 404 for a thrown exception, a missing parameter, non-JSON input and
 * an unmapped path.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.presentation.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.configurations.RpcProperties;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(MessageListeningServerControllerTest.TestHandlers.class)
class MessageListeningServerControllerTest {

  @Autowired
  private RabbitTemplate rabbitTemplate;
  @Autowired
  private RpcProperties rpcProperties;

  @RestController
  static class TestHandlers {

    @PostMapping("/greet")
    public String greet(@RequestBody final Map<String, String> body, @RequestParam final String greeting) {
      return greeting + ", " + body.get("name");
    }

    @PostMapping("/fail")
    public String fail() {
      throw new IllegalStateException("broken");
    }
  }

  @Test
  void repliesWithHandlerResponse() {
    // The body name Ann and the query parameter greeting=Hello make the handler return "Hello,
    // Ann".
    assertEquals("Hello, Ann",
            call("{\"path\":\"/greet\",\"method\":\"POST\",\"body\":{\"name\":\"Ann\"},\"queryParams\":{\"greeting\":\"Hello\"}}"));
  }

  @Test
  void repliesWithErrorStatus() throws Exception {
    final ObjectMapper objectMapper = new ObjectMapper();
    assertEquals(500, objectMapper.readTree(call("{\"path\":\"/fail\",\"method\":\"POST\"}")).get("status").asInt());
    // The body is present but queryParams is absent, so greeting is missing.
    final JsonNode missingParameter = objectMapper.readTree(call("{\"path\":\"/greet\",\"method\":\"POST\",\"body\":{}}"));
    assertEquals(400, missingParameter.get("status").asInt());
    assertEquals(MissingServletRequestParameterException.class.getName(), missingParameter.get("error").asText());
    // The payload is not JSON at all, yet a JSON error reply with status 500 is still expected.
    assertEquals(500, objectMapper.readTree(call("not json")).get("status").asInt());
    assertEquals(404, objectMapper.readTree(call("{\"path\":\"/none\",\"method\":\"GET\"}")).get("status").asInt());
  }

  private String call(final String request) {
    final String correlationId = UUID.randomUUID().toString();
    rabbitTemplate.send(rpcProperties.getExchange(), rpcProperties.getQueue(),
            MessageBuilder.withBody(request.getBytes(StandardCharsets.UTF_8))
                    .setReplyTo(rpcProperties.getReplyQueueName())
                    .setCorrelationId(correlationId)
                    .build());
    Message reply;
    // The receive timeout is in milliseconds, so each wait lasts up to 10 s. A null reply fails
    // the test rather than looping forever.
    do {
      reply = rabbitTemplate.receive(rpcProperties.getReplyQueueName(), 10000);
      assertNotNull(reply);
    } while (!correlationId.equals(reply.getMessageProperties().getCorrelationId()));
    return new String(reply.getBody(), StandardCharsets.UTF_8);
  }
}
