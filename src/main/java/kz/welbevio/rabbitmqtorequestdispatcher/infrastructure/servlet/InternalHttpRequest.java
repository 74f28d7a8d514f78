/*
 * A mock servlet request that carries one RPC call's path, method, query parameters and body into
 * Spring's servlet dispatching. The builder supplies two input streams. One is exposed through
 * getInputStream and the other through a UTF-8 reader. The constructor only stores values, so
 * init() must run before dispatch to copy them onto the mock. Afterwards, hasException and
 * getException read the exception that DispatcherServlet recorded as a request attribute.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.infrastructure.servlet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletInputStream;

import lombok.Builder;

import org.apache.catalina.Globals;
import org.springframework.http.MediaType;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.DispatcherServlet;

public class InternalHttpRequest extends MockHttpServletRequest {

  private final String path;
  private final String method;
  private final ServletInputStream servletInputStream;
  private final BufferedReader bufferedReader;
  private final Map<String, String> queryParams;

  /**
   * The two streams are wrapped separately, so reading one never advances the other unless the
   * same stream is passed for both.
   */
  @Builder
  public InternalHttpRequest(final String path, final String method, final InputStream servletInputStream,
                             final InputStream bufferedReader, final Map<String, String> queryParams) {
    this.path = path;
    this.method = method;
    this.servletInputStream = new DelegatingServletInputStream(servletInputStream);
    this.bufferedReader = new BufferedReader(new InputStreamReader(bufferedReader, StandardCharsets.UTF_8));
    this.queryParams = queryParams;
  }

  public void init() {
    setRequestURI(path);
    setMethod(method);
    setContentType(MediaType.APPLICATION_JSON_VALUE);
    // RpcRequestDto defaults queryParams to an empty map, so a request without query parameters
    // still passes a map here.
    setParameters(queryParams);
    // Tomcat's dispatcher invokes the target only for a request that carries its dispatcher type
    setAttribute(Globals.DISPATCHER_TYPE_ATTR, DispatcherType.REQUEST);
  }

  public boolean hasException() {
    return getException() != null;
  }

  /**
   * Returns null when no exception was stored, which is what makes hasException false.
   */
  public Exception getException() {
    return (Exception) getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
  }

  @Override
  public ServletInputStream getInputStream() {
    return servletInputStream;
  }

  @Override
  public BufferedReader getReader() {
    return bufferedReader;
  }
}
