package so.oes1.cp;

/**
 * is executed after all MessageRequest are sucesfully executed and
 * response was received
 */
public interface ResponseObserver {

 /**
  * is executed, when the order was sucesfully sent/received and is being
  * sent to server.
  */
  public void handleOK();

 /**
  * Is executed when the MessageResponse is received. After this method, no other
  * ResponseObserver methods are invoked
  */
  public void handleResponse(MessageResponse response);

}
