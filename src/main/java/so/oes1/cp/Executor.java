package so.oes1.cp;

/**
 * Interface for a service handling the request and giving back the response.
 */
public interface Executor {

  /**
   * Execute commands.
   */
  CommunicationMessage execute(CommunicationMessage request);
  
}
