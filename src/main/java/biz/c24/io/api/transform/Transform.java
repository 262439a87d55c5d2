package biz.c24.io.api.transform;

import biz.c24.io.api.C24Logger;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;

import org.apache.log4j.Logger;

/**
 * The base of a transform: it turns objects of its input elements into objects of its output
 * elements. A caller's transform names its inputs and outputs in its constructor and implements
 * {@link #transform(Object[][])}.
 */
public abstract class Transform {

    private final String name;
    private final Element[] inputs;
    private final Element[] outputs;
    private final Logger log;

    /**
     * @param name the transform's name
     * @param inputs the elements of the objects it takes, in input order
     * @param outputs the elements of the objects it gives, in output order
     */
    protected Transform(String name, Element[] inputs, Element[] outputs) {
        this.name = name;
        this.inputs = inputs;
        this.outputs = outputs;
        this.log = C24Logger.getLogger(getClass());
    }

    /**
     * @return the transform's name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the logger of the transform's class
     */
    public Logger getLog() {
        return log;
    }

    /**
     * @return the number of inputs
     */
    public int getInputCount() {
        return inputs.length;
    }

    /**
     * @param index the input's position
     * @return the element of the objects that input takes
     */
    public Element getInput(int index) {
        return inputs[index];
    }

    /**
     * @param index the output's position
     * @return the element of the objects that output gives
     */
    public Element getOutput(int index) {
        return outputs[index];
    }

    /**
     * Transforms the inputs, <code>inputs[i]</code> holding the objects of input i, into rows of
     * outputs, <code>result[0][j]</code> being the object of output j.
     *
     * @throws ValidationException if an input or an output is not valid
     */
    public abstract Object[][] transform(Object[][] inputs) throws ValidationException;
}
