package j3;

public class ReflectionFactory {

    /**
     * The reference serves as its own reflection object and is returned as is.
     */
    public n3.d_2 function(FunctionReference functionReference) { return functionReference; }

    public n3.b_2 classOf(Class jClass) { return new e_2(jClass); }

    public n3.c_2 packageOf(Class jClass, String moduleName) {
        return new m_2(jClass, moduleName);
    }

    public n3.e_2 propertyRef0(PropertyReference0 propertyReference) { return propertyReference; }

    public String renderLambda(h_2 f) {
        // Drops the function-type package prefix from the first generic interface name.
        String result = f.getClass().getGenericInterfaces()[0].toString();
        // Example: "kotlin.jvm.functions.Function1<java.lang.String, kotlin.Unit>" becomes
        // "Function1<java.lang.String, kotlin.Unit>".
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
