package io.dorvenor.push.Facade;

/**
 * Has no members, and nothing in this package refers to it.
 */
class FacadeStub {
    // This file is a stub and does nothing.
}
