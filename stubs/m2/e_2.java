// Stand-in for minified library code: a decoded subtitle.
package m2;

public interface e_2 {}
