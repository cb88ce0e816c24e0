package de.zalrolin.app4104758;

/**
 * A class to trigger Data Binding.
 */
public class DataBindingTriggerClass {
}
