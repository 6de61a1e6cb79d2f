package com.alnolia.mtm2018;

/**
 * A Callback Interface.<br>
 * A helper class to contain the actual responses from the server. <br>
 * Server communication is in a different thread then the main. <br>
 * The response has to be forwarded to the main thread so we can interact with it. <br>
 * The interface has two methods that represent the two possible parsings in order to invoke <br>
 * a new associated function.<br>
 * For example:<br><br>
 * class Parent<br>
 * {<br>
 * &nbsp;     private String info;<br>
 * &nbsp;    public void foo()<br>
 * &nbsp;     {<br>
 * &nbsp;     &nbsp; ServerCom.someFunction(info, new ServerCallback()<br>
 * &nbsp;      &nbsp; {<br>
 * &nbsp;      &nbsp;     public void onSuccess(String e)<br>
 * &nbsp;      &nbsp; {<br>
 * &nbsp;      &nbsp; &nbsp;       onSucc(e);<br>
 * &nbsp;      &nbsp; }<br>
 * &nbsp;      &nbsp;public void onError(String err)<br>
 * &nbsp;      &nbsp;{<br>
 * &nbsp;      &nbsp; &nbsp;      onErr(err);<br>
 * &nbsp;      &nbsp;}<br>
 * &nbsp;     &nbsp;});<br>
 * &nbsp;     }<br>
 * &nbsp;     private void onSucc(String info)<br>
 * &nbsp;     {<br>
 * &nbsp; &nbsp;        this.info = info;<br>
 * &nbsp;     }<br>
 * &nbsp;     private void onErr(String err)<br>
 * &nbsp;     {<br>
 * &nbsp; &nbsp;        System.out.println("Err: " + err);<br>
 * &nbsp;     }<br>
 * }
 * */
public interface ServerCallback{
    /**
     * Specify what to do after success.
     * @param info
     */
    void onSuccess(String info);

    /**
     * Specify what to do after error.
     * @param error
     */
    void onError(String error);

}
