/*
 * Error reply payload holding an HTTP status, an error name and a message.
 */
package kz.welbevio.rabbitmqtorequestdispatcher.presentation.dtos;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RpcErrorResponseDto {

  private int status;
  private String error;
  private String message;
}
