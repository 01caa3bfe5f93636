/* Stand-in for the ERP platform (kd.bos): the channel from a form to its client-side controls. */
package kd.bos.form;

public interface IClientViewProxy {

    /** Asks the client to run a method of a control with these arguments. */
    void invokeControlMethod(String controlKey, String methodName, Object... args);
}
