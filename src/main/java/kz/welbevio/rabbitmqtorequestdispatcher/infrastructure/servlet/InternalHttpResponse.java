/*
 * A mock servlet response that sends handler output to caller-supplied streams. getOutputStream
 * wraps one stream and getWriter wraps the other in a UTF-8 PrintWriter. Each call returns the
 * same instance.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.servlet;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;

import lombok.Builder;

import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletResponse;

public class InternalHttpResponse extends MockHttpServletResponse {

  private final ServletOutputStream servletOutputStream;
  private final PrintWriter printWriter;

  @Builder
  public InternalHttpResponse(final OutputStream servletOutputStream, final OutputStream printWriter) {
    this.servletOutputStream = new DelegatingServletOutputStream(servletOutputStream);
    // This PrintWriter has no autoflush, so text written through getWriter reaches the stream only
    // after a flush or close.
    this.printWriter = new PrintWriter(new OutputStreamWriter(printWriter, StandardCharsets.UTF_8));
  }

  @Override
  public ServletOutputStream getOutputStream() {
    return servletOutputStream;
  }

  @Override
  public PrintWriter getWriter() {
    return printWriter;
  }
}
