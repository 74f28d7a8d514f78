/*
 * Takes JSON RPC requests from a RabbitMQ queue and turns each one into an in-memory servlet
 * request. It forwards that request through the web application's request dispatcher and publishes
 * the captured response body back to the sender with the same correlation id. A parse error, an
 * exception recorded by the request, or a status of 400 or higher instead produces a JSON error
 * reply holding the status, the exception class name and the message. Each message gets its own
 * ObjectMapper and buffers.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.presentation.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

import kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.configurations.RpcProperties;
import kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.servlet.InternalHttpRequest;
import kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.servlet.InternalHttpResponse;
import kz.welbevio.rabbitmqtorequestdispatcher.presentation.dtos.RpcErrorResponseDto;
import kz.welbevio.rabbitmqtorequestdispatcher.presentation.dtos.RpcRequestDto;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class MessageListeningServerController {

  private final Logger logger = LoggerFactory.getLogger(MessageListeningServerController.class.getName());
  private final RabbitTemplate rabbitTemplate;
  private final RpcProperties rpcProperties;
  private final WebApplicationContext context;

  @RabbitListener(queues = "${spring.rabbit.rpc.queue}", returnExceptions = "true")
  @SneakyThrows
  public void process(Message message) {
    Message replyMessage = null;
    CorrelationData correlationData = null;
    final ObjectMapper objectMapper = new ObjectMapper();
    InternalHttpResponse servletResponse = null;
    try {

      final RpcRequestDto rpcRequest = objectMapper.readValue(message.getBody(), RpcRequestDto.class);
      // The body, which may be any JSON value, is serialized back to bytes so the servlet can read
      // it as a raw request stream.
      final ByteArrayInputStream bodyAsInputStream = new ByteArrayInputStream(objectMapper.writeValueAsBytes(rpcRequest.getBody()));

      final InternalHttpRequest servletRequest = InternalHttpRequest
              .builder()
              .path(rpcRequest.getPath())
              .method(rpcRequest.getMethod())
              .servletInputStream(bodyAsInputStream)
              .bufferedReader(bodyAsInputStream)
              .queryParams(rpcRequest.getQueryParams())
              .build();
      // init() is called after build() and before forward(), so the request is prepared before any
      // servlet reads it.
      servletRequest.init();

      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      servletResponse = InternalHttpResponse
              .builder()
              .servletOutputStream(outputStream)
              .printWriter(outputStream)
              .build();

      final RequestDispatcher requestDispatcher =  Objects.requireNonNull(context.getServletContext())
              .getRequestDispatcher(rpcRequest.getPath());

      requestDispatcher.forward(servletRequest, servletResponse);
      // Exceptions recorded by the request are rethrown so they reach the catch block and become
      // an error reply instead of a success reply.
      if (servletRequest.hasException()) {
        throw servletRequest.getException();
      }
      if (servletResponse.getStatus() >= 400) {
        // The message is the response's error message or, when that is null, the body as UTF-8.
        // For example, a 404 with no error message gives the body text as the message, and the
        // catch block keeps status 404.
        throw new ServletException(Objects.toString(servletResponse.getErrorMessage(), outputStream.toString(StandardCharsets.UTF_8)));
      }
      replyMessage = MessageBuilder.withBody(outputStream.toByteArray())
              .setCorrelationId(message.getMessageProperties().getCorrelationId())
              .build();
      // Correlation data is set only on success, so error replies are sent with null correlation
      // data.
      correlationData = new CorrelationData(message.getMessageProperties().getCorrelationId());
    } catch (Throwable t) {
      logger.error(t.getMessage());
      // The status is 500 unless the servlet itself set 400 or more. A body that fails to parse
      // fails before servletResponse exists, so it is reported as 500.
      int status = 500;
      if (servletResponse != null && servletResponse.getStatus() >= 400) {
        status = servletResponse.getStatus();
      }
      final RpcErrorResponseDto errorResponseDto = RpcErrorResponseDto
              .builder()
              .status(status)
              .error(t.getClass().getName())
              .message(t.getMessage())
              .build();
      replyMessage = MessageBuilder.withBody(objectMapper.writeValueAsBytes(errorResponseDto))
              .setCorrelationId(message.getMessageProperties().getCorrelationId())
              .build();
    } finally {
      // replyMessage stays null only if building the error reply throws. Nothing is sent then, and
      // @SneakyThrows lets that exception propagate.
      if (replyMessage != null) {
        // The replyTo header is the routing key on the configured topic exchange, so the reply
        // reaches a queue only when it matches a binding, such as the reply queue's name.
        rabbitTemplate.send(rpcProperties.getExchange(),
                message.getMessageProperties().getReplyTo(),
                replyMessage,
                correlationData);
      }
    }
  }

  public MessageListeningServerController(final RabbitTemplate rabbitTemplate, final RpcProperties rpcProperties, final WebApplicationContext context) {
    this.rabbitTemplate = rabbitTemplate;
    this.rpcProperties = rpcProperties;
    this.context = context;
  }
}
