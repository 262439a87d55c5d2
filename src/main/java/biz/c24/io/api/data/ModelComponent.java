package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A part of a model: the model itself, a declaration or a type. Model components are
 * serializable, so that objects can be serialized together with the declarations defining them.
 */
public interface ModelComponent extends Serializable {
}
