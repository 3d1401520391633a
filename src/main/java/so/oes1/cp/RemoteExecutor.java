package so.oes1.cp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * Class used to communicate with server
 * Works on one socket, keeps communication, sends and receives messages, handles no-connection
 *
 */
public class RemoteExecutor implements CPConstants {


  /** time in milliseconds, until the execute is terminated (5 min) */
  private static final int MAX_TIMEOUT_MILLS = 1000 * 60 * 5;

  /** Socket to server */
  private Socket sock;

  private DataOutputStream output;

  private DataInputStream input;

  private String userName;

  private String password;

  private InetAddress server;

  private int port;

  /** Is RE trying to reconnect? */
  private boolean reconnecting = false;

  /** Is closed ? */
  private boolean closed = false;

  /** Invoked from initiative of client */
  private boolean closing = false;

  /** List of messages, that should be sent */
  private List messagesToSend = Collections.synchronizedList(new LinkedList());

  /** list of ids of messages which (probably) are confirmed */
  private Set confirmedMessages = Collections.synchronizedSet(new HashSet());

  /** map of message responses */
  private Map messageResponses = new HashMap();

  private Executor callbackExecutor;

  /** sets the executor for callbacks */
  private void setCallbackExecutor(Executor callbackExecutor) {
    this.callbackExecutor = callbackExecutor;
  }

  //locks used for signalling between the threads
  private final Object SENDER_LOCK = new Object();
  private final Object RESPONSE_LOCK = new Object();
  private final Object RECONNECT_LOCK = new Object();
  private final Object OK_LOCK = new Object();


  /**
   * Creates new connection
   *
   * @param userName
   * @param password
   * @param server
   * @param port
   * @throws java.io.IOException
   */
  public RemoteExecutor(String userName, String password,
			InetAddress server, int port, Executor callbackExecutor)
		  throws IOException
  {
    this.userName = userName;
    this.password = password;
    this.server = server;
    this.port = port;

    setCallbackExecutor(callbackExecutor);

    // Login runs before the threads start, so the sender and receiver always find open streams. A
    // failed login throws out of the constructor and no thread is started.
    login();

    /** start all the threads */
    senderThread.start();
    receiverThread.start();
    reconnectorThread.start();
  }

  /** creates actual connection to server, sends login, reads reply for authorization */
  private synchronized void login() throws IOException {
    // Stops the reconnector thread from opening a new socket after close.
    if (closed) return; // no new connection once the executor is closed
    SocketFactory socketFactory = SSLSocketFactory.getDefault();
    sock = socketFactory.createSocket(server, port);
    // the server's certificate must name the host before the login is sent
    SSLParameters params = ((SSLSocket)sock).getSSLParameters();
    params.setEndpointIdentificationAlgorithm("HTTPS");
    ((SSLSocket)sock).setSSLParameters(params);
    output = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
    input = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

    //login user
    synchronized(output) {
      output.writeInt(TP_PROTOCOL_ID_MAGIC);
      output.writeUTF(userName);
      output.writeUTF(password);
    }

    //send the buffered login data
    output.flush();

    //  read server reply
    if (!(input.readInt() == TP_PROTOCOL_ID_MAGIC_REPLY)) throw new ProtocolException("Unrecognized reply");
    //if password is wrong, exception is thrown here
    if (input.readByte() != 1) throw new TPLoginException("Cannot login");

    // Cleared only after a successful login, so threads in waitReconnect resume only on fresh
    // streams.
    reconnecting = false;
  }

  public synchronized boolean isClosed() {
    return closed;
  }

  /**
   * Close the session in neat way.
   * This method doesn't stop sending and receiving threads instantly. They are closed in few seconds.
   */
  public synchronized void close() {
    if (closed) return; // already closed, e.g. by the server's shutdown message
    try {
      // From here executeInternal rejects new requests by returning null.
      closing = true;
      notifyLocks();
      // wait for a few seconds for finishing of all tasks, the monitor released to them
      try {
        wait(3000);
      } catch (InterruptedException e) {};
      if (closed) return; // closed meanwhile by closeNow
      closed = true;
      synchronized(output) {
	// Two zero longs are the same pair ShutdowningMessage writes. The output lock keeps them from
	// interleaving with a message the sender thread is writing.
	output.writeLong(0l);
	output.writeLong(0l);
      }
      output.flush();

      notifyLocks();
      // wait for a few seconds for finishing of all tasks, the monitor released to them
      try {
        wait(3000);
      } catch (InterruptedException e) {};
      sock.close();
    } catch (java.io.IOException e) {
      e.printStackTrace();
    }
    sock = null;
    input = null;
    output = null;
  }

  /**
   * Terminates all the threads immediatly. The connection is closed, all the objects are released for the garbage collector.
   */
  public synchronized void closeNow() {
    if (closed) return; // already closed
    try {
      closing = true;
      notifyLocks();
      // Set before the second notify so every woken waiter sees closed and leaves its loop.
      closed = true;
      notifyLocks();
      sock.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    sock = null;
    input = null;
    output = null;
  }

  /**
   * Wakes every waiter so each re-checks closing and closed.
   */
  private void notifyLocks() {
    synchronized(SENDER_LOCK) { SENDER_LOCK.notify(); };
    synchronized(RESPONSE_LOCK) { RESPONSE_LOCK.notifyAll(); }
    synchronized(OK_LOCK) { OK_LOCK.notifyAll(); }
    notifyReconnectLock();
  }

  private void notifyReconnectLock() {
    synchronized (RECONNECT_LOCK) { RECONNECT_LOCK.notifyAll(); }
  }

  /** marks the connection for reconnecting */
  private synchronized void prepareReconnect() {
    reconnecting = true;
  }

  private synchronized boolean isReconnecting() {
    return reconnecting;
  }

  /*** CLIENT methods */

  /**
   * executes the message asynchronously and reports the progress to the observer;
   * observer can not be null
   */
  public void executeAndObserve(final MessageRequest request, final ResponseObserver observer) {
    Runnable run = new Runnable() { public void run() {
        MessageResponse resp = executeInternal(request, observer);
	observer.handleResponse(resp);
    }};
    new Thread(run).start();
  }

  /**
   * executes the message, blocks until the result is received
   */
  public MessageResponse execute(MessageRequest request) {
    return executeInternal(request, null);
  }

  /** run the message with local message response observer */
  private MessageResponse executeInternal(MessageRequest request, ResponseObserver observer) {
    if (closing) return null;
    // The serial is the key for both the OK set and the response map; the server's OK and response
    // must carry the same serial.
    Object id = request.getSerial();
    boolean okSignal = false;
    synchronized (SENDER_LOCK) {
      messagesToSend.add(request);
      SENDER_LOCK.notify();
    }
    long start = System.currentTimeMillis();
    while (!okSignal && !isClosed()) {
      // wait for OK
      try {
        synchronized (OK_LOCK) {
          // Any OK wakes all waiters, and each takes only its own id. The check under the lock
          // keeps an OK added just before the wait from being missed.
          if (confirmedMessages.isEmpty() && !closed)
	    OK_LOCK.wait(MAX_TIMEOUT_MILLS);
        }
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
      // when reconnecting, we do not want to generate new messages with same content
      // so we just wait for reconnect
          if (isReconnecting()) {
	    waitReconnect();
	    // update timestamp
	    start = System.currentTimeMillis();
	  }
      // check messages
      okSignal = confirmedMessages.remove(id);
      // After 5 minutes with no OK, the connection is marked for reconnect and the request is
      // queued again. The server may then receive it twice.
      if (!okSignal && System.currentTimeMillis() - start >= MAX_TIMEOUT_MILLS) {
	// trigger connection reseting
        synchronized (this) {
	  if (!isReconnecting()) prepareReconnect();
	}
	//queue the request again
	synchronized (SENDER_LOCK) {
          messagesToSend.add(request);
	  SENDER_LOCK.notify();
	}
      }
    }
    if (!okSignal) return null; // closed before the OK came
    // An observer exception is caught so the response is still awaited.
    if (observer != null) try {
      observer.handleOK();
    } catch (Exception e) {
      e.printStackTrace();
    }

    MessageResponse response = null;
    //wait for the message response to come
    synchronized (RESPONSE_LOCK) {
      do {
        if ((response = (MessageResponse)messageResponses.get(id)) != null)
	  return response;
        try {
          // No timeout here: only a stored response or a close wakes this wait.
          RESPONSE_LOCK.wait();
        } catch (InterruptedException e) {
	  e.printStackTrace();
	}
      } while (!closed); // the field, as isClosed() would wait for a close that waits for this lock
    }
    return null;
  }

  /*** NET Threads */

  // sending thread
  private Thread senderThread = new Thread() { public void run() {
      while(true) {
	if (isClosed()) break; //stop the threads when the executor is closed
	// if in re-connection, the sending thread simply waits for the reconnect ends
	if (!isReconnecting()) {
	  // read all the messages and send them
	  while (!messagesToSend.isEmpty()) {
	    // Taken from the head, so OKs inserted at index 0 go out before queued requests.
	    CommunicationMessage message = (CommunicationMessage) messagesToSend.remove(0);
	    try {
	      message.sendMessage(output);
	    } catch (IOException e) {
	      // keep the message and wait for the reconnect
	      messagesToSend.add(message);
	      // The failed message goes to the tail, so after a reconnect it is sent after messages
	      // queued earlier.
	      prepareReconnect();
	      // Stops draining the queue until the reconnect is done.
	      break;
	    }
	  }
	  // wait for new data in queue
	  synchronized (SENDER_LOCK) {
	    try {
	      // Checking under the lock keeps a notify between the isEmpty check and the wait from
	      // being lost.
	      if (messagesToSend.isEmpty() && !closed) // check if there is no new item
	        SENDER_LOCK.wait();
	    } catch (InterruptedException e) {
	      e.printStackTrace();
	    }
	  }
	} else {
	  waitReconnect();
	}
      }
  }};

  // receiver thread
  private Thread receiverThread = new Thread() { public void run() {
      while (true) {
	if (isClosed()) break; //stop the threads when the executor is closed
	if (!isReconnecting()) {
	  try {
	    // Blocks until a message arrives. A null result ends the executor below.
	    final CommunicationMessage msg = CommunicationMessage.providerReceive(input);
	    //handle different messages
	    if (msg == CommunicationMessage.SHUTDOWNING_MESSAGE) {
	      // closeNow, because close would write the shutdown pair and wait on a connection the
	      // server is ending.
	      closeNow();
	      break; // end this thread
	    } else if (msg instanceof OKMessage) {
	      // add the message to confirmed
	      synchronized (OK_LOCK) {
	        confirmedMessages.add(msg.getSerial());
		OK_LOCK.notifyAll(); // notify all waiting messages
	      }
	    } else if (msg instanceof MessageResponse) {
	      // send OK and store the response
	      synchronized (SENDER_LOCK) { // use senderlock, as sending also happen from here
	        // Put at the head so the OK goes out before pending requests.
	        messagesToSend.add(0, OKMessage.forMessage(msg));
		SENDER_LOCK.notify();
	      }
	      // notify the sync method executeInternal
	      MessageResponse response = (MessageResponse)msg;
	      synchronized (RESPONSE_LOCK) {
	        messageResponses.put(response.getSerial(), response);
		RESPONSE_LOCK.notifyAll();
	      }
	    } else if (msg != null) {
	      // handle all other messages and pass them to the callback executor async.
	      Runnable run = new Runnable() { public void run() {
	        // send OK message to server
	        synchronized (SENDER_LOCK) {
		  // Each such message runs on its own thread, so a slow callback never blocks reading.
		  messagesToSend.add(0, OKMessage.forMessage(msg));
		  SENDER_LOCK.notify();
	        }
	        // execute the message and handle the response
  	        CommunicationMessage callbackResponse = callbackExecutor.execute(msg);
		// A null result means nothing is sent back besides the OK.
		if (callbackResponse != null) {
	          // queue the callback response
	          synchronized (SENDER_LOCK) {
	            messagesToSend.add(callbackResponse);
	            SENDER_LOCK.notify();
	          }
		}
	      }};
	      new Thread(run).start();
	    } else {
	      // no message could be read, close the connection
	      closeNow();
	      break;
	    }
	  }catch (IOException e) {
	    // nop - reconnection will be established in next while loop
	    prepareReconnect();
	  }
	} else {
          waitReconnect();
	}
      }

  }};

  /**
   * Polls every 500 ms, so it returns within half a second of close even without a notify.
   */
  private void waitReconnect() {
    while (isReconnecting() && !isClosed()) {
      synchronized (RECONNECT_LOCK) {
	try { RECONNECT_LOCK.wait(500); } catch (InterruptedException e) {e.printStackTrace();};
      }
    }
  }

  // reconnector thread
  private Thread reconnectorThread = new Thread() { public void run() {

    //re-create connection if needed
    while (true) {
        if (isClosed()) break; //stop the threads when the executor is closed
	try {
          // Checks for a pending reconnect every 5 seconds. With the pauses below, one attempt
          // takes about 9 seconds.
          Thread.sleep(5000);
        } catch (InterruptedException e1) {
	  e1.printStackTrace();
	}
        if (reconnecting) {
	  //close existing connection
	  try {
    	    Thread.sleep(3000);
	    // Closing the old socket also makes a receiver blocked in read fail, so it moves on to
	    // waitReconnect.
	    sock.close();
	    Thread.sleep(1000);
	  } catch (Exception e) {}

	  try {
	    // On failure reconnecting stays set and the next cycle retries. After close, login returns
	    // without connecting.
	    login();
	    // notify the threads waiting for the reconnect
	    synchronized(RECONNECT_LOCK) { RECONNECT_LOCK.notify(); }
	  } catch(IOException e) {}
	}
      }
  }};

}
