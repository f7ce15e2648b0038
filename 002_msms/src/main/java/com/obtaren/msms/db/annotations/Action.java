package com.obtaren.msms.db.annotations;

import com.obtaren.msms.db.actions.ObjectActionsFactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Action</code> annotation marks fields that are related to
 * an AVAILABLE ACTION NODE.
 * <p/>
 * An action node is of the structure
 * <p/>
 * <pre>
 *  {@code
 *      <ActionNode name="" version="">
 *          <Object name="" ref="" >
 *              <Attribute name=""/>
 *              ...
 *              <Attribute name=""/>
 *          </Object>
 *      </ActionNode>
 *  }
 * </pre>
 * As our class fields could represent one of the below:
 * <p/>
 * <pre>
 * {@code
 * -- a simple xml object that corresponds to an action constructor
 *             <Object>name</Object>
 * -- a class that corresponds to a group of such a class
 *             <Object>
 *                  <Attribute>name</Attribute>
 *                  ...
 *                  <Attribute>name</Attribute>
 *             </Object>
 *
 * }
 * </pre>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Action {

    ObjectActionsFactory.ObjectActionsEnum value() default ObjectActionsFactory.ObjectActionsEnum.SIMPLE_OBJECT;

}
