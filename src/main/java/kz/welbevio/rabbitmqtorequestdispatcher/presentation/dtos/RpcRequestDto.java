/*
 * Inbound RPC request: target path, HTTP method, arbitrary JSON body and query parameters.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.presentation.dtos;

import java.util.Map;

import lombok.Data;

@Data
public class RpcRequestDto {

  private String path;
  private String method;
  private Object body;
  private Map<String, String> queryParams = Map.of();
}
