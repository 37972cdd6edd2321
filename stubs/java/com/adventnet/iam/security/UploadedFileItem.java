// Stand-in for the IAM security library's UploadedFileItem: one file of a multipart request, as the security filter
// hands it on in the request attribute MULTIPART_FORM_REQUEST. The code uses it only as a type.
package com.adventnet.iam.security;

public class UploadedFileItem
{
}
