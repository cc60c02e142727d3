/*
 * Parses AspectJ pointcut expressions against a given ReflectionWorld, resolving simple type names
 * through the package prefixes and full class names given to the constructor, with java.lang.
 * added to the prefixes. The constructor turns each binding name into a PointcutParameter of type
 * Object. parsePointcutExpression(String) passes those parameters with no scope class.
 * resolvePointcutExpression then builds a SimpleScope whose bindings are all typed as Object, in
 * parameter order, and parses and resolves the expression in that scope. Parser errors come back
 * as IllegalArgumentException naming the expression.
 */
package ixdador;

import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.patterns.FormalBinding;
import org.aspectj.weaver.patterns.ParserException;
import org.aspectj.weaver.patterns.PatternParser;
import org.aspectj.weaver.patterns.Pointcut;
import org.aspectj.weaver.patterns.SimpleScope;
import org.aspectj.weaver.reflect.ReflectionWorld;
import org.aspectj.weaver.tools.PointcutExpression;
import org.aspectj.weaver.tools.PointcutParameter;
import org.aspectj.weaver.tools.PointcutParser;

/**
 * Pointcut parser that resolves simple type names through a logic's imports and binds each of
 * the given names as a pointcut parameter of type Object.
 */
public class MyPointcutParser extends PointcutParser{
	private ReflectionWorld world;
	private String[] packages;
	private String[] classes;
	private PointcutParameter[] parameters;

	/**
	 * Packages are prefixes such as "bank." and classes full names such as "timers.Timer";
	 * java.lang. stays visible.
	 */
	public MyPointcutParser(ReflectionWorld world, String[] packages, String[] classes, String[] parameterBindings){
		// The world is both kept in the field, for the SimpleScope built later, and handed to
		// setWorld so the superclass uses it too.
		super();
		this.world = world;
		setWorld(world);
		// The copy is one slot longer, so {"bank."} becomes {"bank.", "java.lang."}.
		this.packages = new String[packages.length + 1];
		System.arraycopy(packages, 0, this.packages, 0, packages.length);
		this.packages[packages.length] = "java.lang.";
		this.classes = classes;
		parameters = new PointcutParameter[parameterBindings.length];
		for (int i = 0; i < parameterBindings.length; i++)
			parameters[i] = createPointcutParameter(parameterBindings[i], Object.class);
	}

	@Override
	public PointcutExpression parsePointcutExpression(String expression){
		return parsePointcutExpression(expression, null, parameters);
	}

	@Override
	protected Pointcut resolvePointcutExpression(String expression, Class<?> inScope, PointcutParameter[] formalParameters){
		FormalBinding[] bindings = new FormalBinding[formalParameters.length];
		for (int i = 0; i < bindings.length; i++)
			bindings[i] = new FormalBinding(UnresolvedType.OBJECT, formalParameters[i].getName(), i);
		SimpleScope scope = new SimpleScope(world, bindings);
		scope.setImportedPrefixes(packages);
		scope.setImportedNames(classes);
		try{
			return new PatternParser(expression).parsePointcut().resolve(scope);
		}catch(ParserException ex){
			// Only the parser's message is kept, not the exception as cause, with the expression
			// added after " in ".
			throw new IllegalArgumentException(ex.getMessage() + " in " + expression);
		}
	}
}
