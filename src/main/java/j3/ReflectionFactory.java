/*
 * Maps references and classes to reflection objects. function and propertyRef0 hand back their
 * argument, while classOf and packageOf wrap the class in new kotlin.jvm.internal objects on every
 * call.
 */
package j3;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.PackageReference;

public class ReflectionFactory {

    public kotlin.reflect.KFunction function(FunctionReference functionReference) { return functionReference; }

    public kotlin.reflect.KClass classOf(Class jClass) { return new ClassReference(jClass); }

    public kotlin.reflect.KDeclarationContainer packageOf(Class jClass, String moduleName) {
        return new PackageReference(jClass, moduleName);
    }

    public kotlin.reflect.KProperty0 propertyRef0(PropertyReference0 propertyReference) { return propertyReference; }

    public String renderLambda(FunctionBase f) {
        // Drops the function-type package prefix from the first generic interface name.
        String result = f.getClass().getGenericInterfaces()[0].toString();
        final String FUNCTION = "kotlin.jvm.functions.";
        if (result.startsWith(FUNCTION)) {
            result = result.substring(FUNCTION.length());
        }
        return result;
    }

    public String renderLambdaToString(Lambda lambda){
        return renderLambda(lambda);
    }
}
