/*
 * Echoes each incoming text frame back to its sender with a fixed prefix; connection open and
 * close events are accepted without doing anything.
 */
package ir.melvizo.pline.webSocket;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class PlineWebSocketHandler extends TextWebSocketHandler
{
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception
    {
        String payload = message.getPayload();


        // The reply goes on the same session the frame came from, so payload "ping" returns
        // "Server response: ping".
        session.sendMessage(new TextMessage("Server response: " + payload));
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception
    {
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception
    {
    }
}
