package so.oes1.cp;

import java.io.IOException;

/**
 * Thrown when the server does not allow the user to log in,
 * e.g. because of a wrong username/password.
 */
public class TPLoginException extends IOException {
  private static final long serialVersionUID = 4808808546833L;

  /**
   * An IOException, so a refused login leaves the constructor through its throws clause.
   */
  public TPLoginException(String detail) {
      super(detail);
  }

}
