package kd.bos.olapServer.metadata

/**
 * Constants are lowercase, so `object`, a Kotlin keyword, needs backticks. Renaming any constant
 * changes its name() and valueOf() text.
 */
enum class OlapDataTypes {

    // Any data type
    `object`,

    // Represents a non-integer decimal number
    decimal,

    // Represents a UTF-16 string
    string,

    // Represents an unsigned 1-byte integer in the range 0 to 255
    ubyte,

    // Represents an Enum
    enum,

    // Represents a signed 4-byte integer
    int32,

    // Represents a signed 8-byte integer
    int64,

    // Represents an instant in time, typically expressed as a calendar date and time of day.
    date,

    // Represents a solitary time of day.
    time,

    // Represents the values 0 and 1, or the values true and false
    boolean
}
