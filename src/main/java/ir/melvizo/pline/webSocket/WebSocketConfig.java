/*
 * Turns on Spring WebSocket support and binds one echo handler instance to the /ws endpoint.
 */
package ir.melvizo.pline.webSocket;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public  class WebSocketConfig implements WebSocketConfigurer
{

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry)
    {
        // A single handler built here serves every session on /ws, and the wildcard lets
        // handshakes arrive from any origin.
        registry.addHandler(new PlineWebSocketHandler(), "/ws").setAllowedOrigins("*");
    }
}
