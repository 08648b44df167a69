/* libgarlador stand-in: filled by the share issue. */
