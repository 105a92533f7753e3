/*
 * An empty final class with only a no-argument constructor.
 */
package unnamed;

public final class Config {
	
	public Config() {}
	public final boolean equals(Object obj) {
		System.out.println(1/0);
		return false;
	}

}
