/*
 * Checked exception that carries only a message, thrown when loading or saving data fails.
 */
package com.alvedor.rufus.dao;

public class DaoException extends Exception {

    public DaoException(String errorMsg){
        super(errorMsg);
    }
}
