package ixdador;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads a class from a given .class file, so that a ruler compiled at run time is read afresh.
 */
public class CustomClassLoader extends ClassLoader{

	public CustomClassLoader(ClassLoader parent){
		super(parent);
	}

	/**
	 * Defines class name from the bytes of the .class file at path.
	 */
	@Override
	public Class<?> findClass(String name, String path){
		try{
			byte[] bytes = Files.readAllBytes(Paths.get(path));
			return defineClass(name, bytes, 0, bytes.length);
		}catch(IOException ex){
			throw new RuntimeException("Cannot read " + path, ex);
		}
	}
}
